/*
 * Renders the date-filter card of a filter sheet as a title above one row of three text fields for
 * year, month and day. The three MutableState values are passed in, so the field contents are held
 * by whoever created them and not by this class. invoke reads each state as the field value and
 * writes filtered text back on every edit. A keystroke only appears if the write-back happens.
 * Input is limited to digits and a length only, with no range check, so a month of "13" passes
 * through unchanged.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * 筛选面板中的日期输入卡片：年、月、日三个只接受数字的输入框
 */
internal class FilterSheetDateFields(
    private val yearText: MutableState<String>,
    private val monthText: MutableState<String>,
    private val dayText: MutableState<String>,
) {

    /**
     * Reads all three states during composition, so any change to them, from this card or
     * elsewhere, recomposes the fields with the new text.
     */
    @Composable
    fun invoke(scope: ColumnScope) {
        Column(Modifier.padding(16.dp)) {
            Text(
                text = "日期筛选",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each field has weight 1f, so the three share the row width equally after the two
                // 8dp gaps.
                OutlinedTextField(
                    value = yearText.value,
                    onValueChange = { input ->
                        // 只保留数字，年份最多 4 位
                        val digits = input.filter { it.isDigit() }.take(4)
                        yearText.value = digits
                    },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text("年") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // Same rule with a two-digit cap: "1a23" filters to "123" and is then cut to "12".
                OutlinedTextField(
                    value = monthText.value,
                    onValueChange = { input ->
                        val digits = input.filter { it.isDigit() }.take(2)
                        monthText.value = digits
                    },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text("月") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // Day follows the month rule: only digits are kept, and at most two of them.
                OutlinedTextField(
                    value = dayText.value,
                    onValueChange = { input ->
                        val digits = input.filter { it.isDigit() }.take(2)
                        dayText.value = digits
                    },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text("日") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        }
    }
}
