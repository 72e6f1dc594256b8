/*
 * Image loading callbacks: progress against a total, then finish or failure.
 */
package com.dalvolia.utils.imageloader;

public interface OnImageLoadListener {
    void onImageLoadProgress(long max, long progress);
    void onLoadFinished();
    void onLoadFailed();
}
