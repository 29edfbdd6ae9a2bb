package com.zensanex.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import com.zensanex.android.ui.AppViewModel
import com.zensanex.android.ui.ZensaNexApp

class MainActivity : ComponentActivity() {
    // A factory of this activity's own application (the shared AndroidViewModelFactory keeps the first one).
    private val viewModel: AppViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ZensaNexApp(viewModel) }
    }
}
