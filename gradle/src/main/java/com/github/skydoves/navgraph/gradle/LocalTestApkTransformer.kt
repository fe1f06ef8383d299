package com.github.skydoves.navgraph.gradle

import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.FileTree

/**
 * [Transformer] that maps a [Directory] to the `apk-for-local-test.ap_`
 * [FileTree] under it.
 */
internal class LocalTestApkTransformer(private val project: Project) :
    Transformer<FileTree, Directory> {
    /**
     * The tree may match no file, or several when more than one subfolder holds one; all of them
     * are returned.
     */
    override fun transform(directory: Directory): FileTree = project.fileTree(directory.asFile).matching {
        // Searches at any depth, so the file is found whatever subfolder the resources task writes
        // it to.
        include("**/apk-for-local-test.ap_")
    }
}
