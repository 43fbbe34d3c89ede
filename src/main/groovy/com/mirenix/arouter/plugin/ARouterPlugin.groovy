/*
 * Registers a RouterMappingTask for every Android build variant and wires it in as a transform of
 * that variant's compiled classes, so the task reads all jars and class directories and writes the
 * replacement classes.
 */
package com.mirenix.arouter.plugin

import com.android.build.api.artifact.ScopedArtifact
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ScopedArtifacts
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project

class ARouterPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        AndroidComponentsExtension androidComponents = project.extensions.getByType(AndroidComponentsExtension)

        androidComponents.onVariants(androidComponents.selector().all(), { variant ->
            // Register a per-variant task that transforms all scoped classes
            def taskProvider = project.tasks.register("${variant.name}ARouterPlugin", RouterMappingTask.class)

            // Scope ALL covers the project's classes and its dependencies; the method references
            // name the task's input-jars, input-directories and output properties.
            return variant.artifacts.forScope(ScopedArtifacts.Scope.ALL).use(taskProvider)
                    .toTransform(
                            ScopedArtifact.CLASSES.INSTANCE,
                            RouterMappingTask.&getAllJars,
                            RouterMappingTask.&getAllDirectories,
                            RouterMappingTask.&getOutput)
        } as Action)
    }
}
