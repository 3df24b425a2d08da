package com.talrevia.app

import androidx.compose.runtime.Composable

// Temporary: replaced by the helpers' files.
@Composable fun LoginScreen() { androidx.compose.material3.Text("Sign in") }
@Composable fun PasswordEye(shown: Boolean, onToggle: () -> Unit) {}
@Composable fun HomeScreen() {}
