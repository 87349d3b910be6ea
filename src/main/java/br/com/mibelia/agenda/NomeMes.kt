/*
 * Shows a capitalized month name, bolded when its zero-based index plus one equals dia's month
 * value.
 */
package br.com.mibelia.agenda

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import java.time.LocalDate

@Composable
fun NomeMes(m: String, index: Int, dia: LocalDate) = Text(
    capital(m), fontWeight = if (index + 1 == dia.monthValue) FontWeight.Bold
    else FontWeight.Normal
)
