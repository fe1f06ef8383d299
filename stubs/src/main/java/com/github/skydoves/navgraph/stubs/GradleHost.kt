// Stand-in for the parts of Gradle's own launcher that ProjectBuilder leaves out: it tells the
// build that its projects are evaluated, puts the named tasks and their dependencies in order,
// fires the task graph's whenReady listeners, and runs each task's actions. It also hands the
// layoutlib stand-ins (renderer, runtime and resources jars built from stubs/) to navgraph's
// configurations, as a consumer's repositories would. The Gradle home it needs comes from
// gradle-home.sh.
package com.github.skydoves.navgraph.stubs

import java.io.File
import java.lang.reflect.Proxy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.execution.TaskExecutionGraph
import org.gradle.api.execution.TaskExecutionGraphListener
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.tasks.testing.Test
import org.gradle.internal.event.ListenerBroadcast

object GradleHost {
  /** Evaluates [projects] in order, then fires projectsEvaluated. */
  fun evaluate(vararg projects: Project) {
    projects.forEach { (it as ProjectInternal).evaluate() }
    val gradle = projects.first().gradle as GradleInternal
    gradle.buildListenerBroadcaster.projectsEvaluated(gradle)
  }

  /** Runs the tasks at [paths] after their dependencies, printing each; returns them in order. */
  fun run(root: Project, vararg paths: String): List<Task> {
    val scheduled = LinkedHashSet<Task>()
    fun schedule(task: Task) {
      if (scheduled.add(task)) task.taskDependencies.getDependencies(task).forEach(::schedule)
    }
    paths.forEach { schedule(root.tasks.getByPath(it)) }
    val ordered = LinkedHashSet<Task>()
    fun order(task: Task) {
      if (task in ordered) return
      (task.taskDependencies.getDependencies(task) + task.mustRunAfter.getDependencies(task))
        .filter { it in scheduled }.forEach(::order)
      ordered += task
    }
    scheduled.toList().forEach(::order)
    fireWhenReady(root, ordered)
    // Every task that is not skipped runs its actions each time, whereas Gradle skips tasks that
    // are up to date.
    for (task in ordered) {
      if (!(task as TaskInternal).onlyIf.isSatisfiedBy(task)) {
        println("> ${task.path} SKIPPED")
      } else if (task is Test) {
        // Test tasks are only printed here and never run, unlike in Gradle.
        println("> ${task.path} (the consumer's unit tests, not run here: armed with ${task.systemProperties})")
      } else {
        println("> ${task.path}")
        task.actions.forEach { it.execute(task) }
      }
    }
    return ordered.toList()
  }

  private fun fireWhenReady(root: Project, tasks: Set<Task>) {
    val graph = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TaskExecutionGraph::class.java)) { _, method, args ->
      when (method.name) {
        "hasTask" -> tasks.any { it == args[0] || it.path == args[0] }
        "getAllTasks" -> tasks.toList()
        else -> null
      }
    } as TaskExecutionGraph
    val field = root.gradle.taskGraph.javaClass.getDeclaredField("graphListeners").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    (field.get(root.gradle.taskGraph) as ListenerBroadcast<TaskExecutionGraphListener>).source.graphPopulated(graph)
  }

  /** Gives [project]'s layoutlib configurations the stand-in jars, where navgraph has created them. */
  fun provideLayoutlib(project: Project) {
    if (project.configurations.findByName("navgraphLayoutlibRenderer") == null) return
    val jar = File(GradleHost::class.java.protectionDomain.codeSource.location.toURI())
    fun sibling(classifier: String) = jar.resolveSibling(jar.name.removeSuffix(".jar") + "-$classifier.jar")
    val renderer = listOf(GradleHost::class.java, Unit::class.java, Json::class.java, KSerializer::class.java)
      .map { File(it.protectionDomain.codeSource.location.toURI()) }
    project.dependencies.add("navgraphLayoutlibRenderer", project.files(renderer))
    project.dependencies.add("navgraphLayoutlibRuntime", project.files(sibling("layoutlib-runtime")))
    project.dependencies.add("navgraphLayoutlibResources", project.files(sibling("layoutlib-resources")))
  }
}
