/*
 * Shows a modal password prompt and reports success only through onSuccess. It keeps the typed
 * text and the current error message in two pieces of remembered state. Typing clears the error,
 * and pressing confirm checks the input in a fixed order. Cancel or a dismiss request goes
 * straight to onDismiss.
 */
package com.example.ble_demo.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ui.components.StringResources

/** 进入调试模式的密码。 */
const val DEBUG_PASSWORD = "260817"

/**
 * 调试模式密码对话框：输入与 DEBUG_PASSWORD 一致才调用 onSuccess；
 * 空输入或错误密码只显示错误提示。
 */
@Composable
fun DebugPasswordDialog(
    currentLanguage: String,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    val en = currentLanguage == "en"
    // Remembered state survives recompositions, but it starts empty again whenever the dialog
    // leaves and re-enters composition.
    var password by remember { mutableStateOf("") }
    // null means there is no error. Any non-null text both shows the message under the field and
    // puts the field into its error state.
    var errorText by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (en) "Debug Mode" else "调试模式") },
        text = {
            Column {
                // Every edit clears the error, so a wrong-password message disappears as soon as
                // the user types again.
                OutlinedTextField(
                    value = password,
                    onValueChange = {
                        password = it
                        errorText = null
                    },
                    label = { Text(if (en) "Password" else "密码") },
                    placeholder = { Text(if (en) "Enter debug password" else "请输入调试密码") },
                    singleLine = true,
                    isError = errorText != null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
                errorText?.let {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(it, color = Color(0xFFD32F2F), fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                when {
                    // Empty input is checked first, so pressing confirm with nothing typed asks
                    // for the password instead of reporting a wrong one. A match calls onSuccess
                    // without calling onDismiss and without clearing the field, so closing the
                    // dialog after success is left to the caller.
                    password.isEmpty() -> errorText = if (en) "Please enter the password" else "请输入密码"
                    password == DEBUG_PASSWORD -> onSuccess()
                    else -> errorText = if (en) "Wrong password" else "密码错误"
                }
            }) {
                Text(StringResources.getString("confirm", currentLanguage))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(StringResources.getString("cancel", currentLanguage)) }
        }
    )
}
