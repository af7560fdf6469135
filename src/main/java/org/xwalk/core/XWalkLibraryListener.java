/*
 * Callback set for the results of loading the library. It covers a match, startup and runtime
 * errors tagged with a LibraryStatus, cancellation, and failed reflective method calls or object
 * initialisation.
 */
package org.xwalk.core;

interface XWalkLibraryListener {
    enum LibraryStatus {
        MATCHED,
        NOT_FOUND,
        NEWER_VERSION,
        OLDER_VERSION,
    }

    void onMethodCallMissed(ReflectMethod method);
    void onObjectInitFailed(Object obj);
    void onXWalkLibraryMatched();
    void onXWalkLibraryStartupError(LibraryStatus status, Throwable e);
    void onXWalkLibraryRuntimeError(LibraryStatus status, Throwable e);
    void onXWalkLibraryCancelled();
}
