/*
 * Builds DownloadViewModel instances that share the repository given at construction, since the
 * view model has no no-argument constructor.
 */
package com.calmeto.main.myfile.download.adapter;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class DownloadViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private DownloadRepository repository;

    public DownloadViewModelFactory(DownloadRepository repository) {
        this.repository = repository;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is ignored. The unchecked cast holds only when DownloadViewModel or one of
        // its supertypes is requested.
        return (T) new DownloadViewModel(repository);
    }
}
