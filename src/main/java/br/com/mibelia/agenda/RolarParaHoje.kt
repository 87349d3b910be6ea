package br.com.mibelia.agenda

import androidx.compose.foundation.lazy.LazyListState

/**
 * CENTRO is the item ItemDiaAgenda maps to the base day.
 */
suspend fun rolarParaHoje(estado: LazyListState) = estado.scrollToItem(CENTRO)
