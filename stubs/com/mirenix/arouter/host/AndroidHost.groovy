/*
 * Stand-in for the Android Gradle plugin, the host that hands ARouterPlugin its variants; it is not
 * that plugin. It gives a Gradle project (made by Gradle's own ProjectBuilder) an
 * AndroidComponentsExtension with only what ARouterPlugin.apply calls, and its toTransform sets the
 * task's jars, directories and output file from the inputs, as the real host does.
 * main is the example: java ... AndroidHost <output.jar> <class dir or jar>... runs the debug task.
 */
package com.mirenix.arouter.host

import com.android.build.api.artifact.Artifacts
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ScopedArtifacts
import com.android.build.api.variant.ScopedArtifactsOperation
import com.android.build.api.variant.Variant
import com.android.build.api.variant.VariantSelector
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

class AndroidHost {

    // Applies the plugin by its id to a new project with one variant for each entry of outputs.
    static Project apply(Map<String, File> outputs, List<File> inputs) {
        Project project = ProjectBuilder.builder().build()
        VariantSelector selector
        selector = [all: { -> selector }] as VariantSelector
        project.extensions.add(AndroidComponentsExtension, 'androidComponents', [
                selector  : { -> selector },
                onVariants: { VariantSelector s, callback ->
                    outputs.each { name, output -> callback.execute(variant(project, name, inputs, output)) }
                }] as AndroidComponentsExtension)
        project.pluginManager.apply('com.mirenix.arouter')
        return project
    }

    static Variant variant(Project project, String name, List<File> inputs, File output) {
        def scoped = [use: { taskProvider ->
            [toTransform: { type, jars, dirs, into ->
                taskProvider.configure { task ->
                    inputs.each { file ->
                        if (file.name.endsWith('.jar')) jars.invoke(task).add(project.layout.projectDirectory.file(file.absolutePath))
                        else dirs.invoke(task).add(project.layout.projectDirectory.dir(file.absolutePath))
                    }
                    into.invoke(task).set(output)
                }
            }] as ScopedArtifactsOperation
        }] as ScopedArtifacts
        def artifacts = [forScope: { ScopedArtifacts.Scope scope -> scoped }] as Artifacts
        return [getName: { -> name }, getArtifacts: { -> artifacts }] as Variant
    }

    static void main(String[] args) {
        Project project = apply([debug: new File(args[0]).absoluteFile], args.drop(1).collect { new File(it) })
        project.tasks.getByName('debugARouterPlugin').taskAction()
    }
}
