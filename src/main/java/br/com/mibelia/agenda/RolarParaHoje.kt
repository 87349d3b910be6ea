package br.com.mibelia.agenda

import androidx.compose.foundation.lazy.LazyListState

/**
 * Index 36500 must match the item ItemDiaAgenda maps to the base day.
 */
suspend fun rolarParaHoje(estado: LazyListState) = estado.scrollToItem(36500)
