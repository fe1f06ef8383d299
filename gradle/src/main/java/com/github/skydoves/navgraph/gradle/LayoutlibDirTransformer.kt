package com.github.skydoves.navgraph.gradle

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

/**
 * [Transformer] that maps [PrepareLayoutlibTask] to its layoutlib [Directory] property.
 */
internal object LayoutlibDirTransformer :
    Transformer<Provider<out Directory>, PrepareLayoutlibTask> {
    /**
     * Returns the property itself rather than its value, so consumers that map the task get a
     * provider that also carries the task dependency.
     */
    override fun transform(task: PrepareLayoutlibTask): Provider<out Directory> = task.layoutlibDir
}
