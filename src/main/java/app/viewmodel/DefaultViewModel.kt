package app.viewmodel

import androidx.lifecycle.ViewModel

/** The view model AppSupport's factory hands out. */
public class DefaultViewModel : ViewModel()
