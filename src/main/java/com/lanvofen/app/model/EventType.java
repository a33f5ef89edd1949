package com.lanvofen.app.model;

/**
     EventTypes:

        Most of these types are used to separate different event-types. This is convenient
        for handling events dependent on their event-types. A Prerequisite for using this is
        is that to make one custom event with the variable EventType-Type assigned with the
        correct EventType type value. The event most usually then have the EventType as first
        parameter in its constructor.
    */
    public enum EventType {

        /**
         * Each constant is meant as the first argument of a MessageEvent. HypnoAudioPlayer posts
         * playAudioSuccess, playAudioFailed, audioPlaybackProgress, audioPlaybackFinished and
         * audioPlaybackError on the default EventBus this way.
         */
        jsCommandReceived,
        executeJsCommand,
        downloadUpdate,
        requestReadWritePermission,
        writeReadPermissionGranted,
        requestMediaAndReadPermission,
        mediaAndReadPermissionGranted,
        mediaAndReadPermissionDenied,
        initializeInAppPurchaseFinished,
        purchaseProduct,
        purchaseProductFailed,
        /**
         * The spelling is kept as it stands. Renaming a constant changes its name() and breaks
         * every reference to it.
         */
        purchaseProductAllreadyOwned,
        writeReadPermissionDenied,
        playAudioSuccess,
        playAudioFailed,
        audioPlaybackProgress,
        audioPlaybackFinished,
        audioPlaybackError,
        requestRecordAudioPermission,
        recordAudioPermissionGranted,
        recordAudioPermissionDenied,
        hypnoWebViewLoadSuccess,
        hypnoWebViewLoadStarted,
        hypnoWebViewLoadError,
        appLaunched,
        appDidEnterBackground,
        appWillEnterForeground,
        appDidBecomeActive,
        appWillResignActive,
        appWillTerminate,
        appLaunchedByClickingOnRemoteNotification,
        appMovedInForegroundByClickingOnRemoteNotification,
        remoteNotificationReceivedInForeGround,
        remoteNotificationReceivedInBackground,
        appBackButtonPressed,
        hypnoWebViewInitFinished,
        getProductsInfoInitializedFinished,
        getProductsInfoFinished,
        getProductsInfoFailed,
        initializeInAppPurchaseFinishedBeforeGetProductsInfo,
        darkModeOn,
        darkModeOff,
        darkModeChanged,
        darkModeUndefined,
        deepLink,
        IGNORE
    }
