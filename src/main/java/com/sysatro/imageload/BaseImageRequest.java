package com.sysatro.imageload;

/** Load states a view records in its tag while ViewLoader works on it. */
public abstract class BaseImageRequest {
    public static abstract class PlaceholderState {
        public static final class LoadingState extends PlaceholderState {
            public static final LoadingState loading = new LoadingState();
        }

        public static final class SuccessState extends PlaceholderState {
            public static final SuccessState success = new SuccessState();
        }

        public static final class ErrorState extends PlaceholderState {
            public static final ErrorState error = new ErrorState();
        }
    }
}
