package com.github.skydoves.navgraph.gradle

import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.FileTree

/**
 * [Transformer] that maps a [Directory] to the `R.jar` [FileTree] produced
 * under it by a specific variant's `process*Resources` task.
 */
internal class RClassJarTransformer(private val project: Project, private val variant: String) :
    Transformer<FileTree, Directory> {
    /**
     * Both the plain variant folder and its "UnitTest" folder are matched, e.g. variant "debug"
     * also covers "debugUnitTest". The wildcard segments absorb differing task and folder names.
     */
    override fun transform(directory: Directory): FileTree = project.fileTree(directory.asFile).matching {
        // The tree is matched when it is read, not here, so an R.jar written later is still found.
        // No match gives an empty tree.
        include(
            "**/compile_and_runtime*r_class_jar/$variant/process*Resources/R.jar",
            "**/compile_and_runtime*r_class_jar/${variant}UnitTest/process*Resources/R.jar",
        )
    }
}
