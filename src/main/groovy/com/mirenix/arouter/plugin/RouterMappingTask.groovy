/*
 * Gradle task that merges every compiled class directory and jar into one output jar, and rewrites
 * ARouter's LogisticsCenter along the way so that its loadRouterMap method registers the generated
 * route classes directly. It makes two passes over the same inputs. The first pass collects the
 * class names that pass isRouterClass. The second copies every file and hands the LogisticsCenter
 * entry to injectCode along with that set. Scanning must finish before copying, because the
 * patched class needs the complete set of names.
 */
package com.mirenix.arouter.plugin

import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode

import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

abstract class RouterMappingTask extends DefaultTask {

    @InputFiles
    abstract ListProperty<Directory> getAllDirectories()

    @InputFiles
    abstract ListProperty<RegularFile> getAllJars()

    @OutputFile
    abstract RegularFileProperty getOutput()

    @TaskAction
    void taskAction() {
        // The output jar is rebuilt from scratch on each run. The stream stays open across both
        // copy loops and is finished only at the end, also when a step fails.
        File outputFile = output.get().asFile
        if (outputFile.exists()) outputFile.delete()
        JarOutputStream outputStream = new JarOutputStream(new FileOutputStream(outputFile))
        try {
            // 1. 扫描所有目录和JAR中的Router类
            Set routerClasses = new HashSet()
            // 扫描目录
            allDirectories.get().each { directory ->
                File dir = directory.asFile
                // Returning from the closure skips only this directory; the remaining directories are
                // still scanned.
                if (!dir.exists()) return
                dir.eachFileRecurse { file ->
                    if (file.name.endsWith('.class')) {
                        // Strips the directory prefix, its separator and the six-character ".class"
                        // suffix: with dir /out and file /out/com/a/B.class this gives com/a/B, then
                        // com.a.B.
                        String className = file.path.substring(dir.path.length() + 1, file.path.length() - 6)
                                .replace(File.separator, '.')
                        if (isRouterClass(className)) {
                            routerClasses.add(className)
                        }
                    }
                }
            }
            // 扫描 JAR
            allJars.get().each { file ->
                new JarFile(file.asFile).withCloseable { JarFile jarFile ->
                    jarFile.entries().each { entry ->
                        if (entry.name.endsWith('.class')) {
                            // Jar entry names use '/' as separator, so com/a/B.class becomes com.a.B here.
                            String className = entry.name.substring(0, entry.name.length() - 6).replace('/', '.')
                            if (isRouterClass(className)) {
                                routerClasses.add(className)
                            }
                        }
                    }
                }
            }
            println("ARouter-Plugin: Found ${routerClasses.size()} routes.")
            for (routeClass in routerClasses) {
                println("------" + routeClass + "------")
            }

            // 2. 写入所有输入文件（目录和JAR），避免重复条目
            Set processedEntries = new HashSet() // 记录已写入的条目名称
            // 先处理目录中的文件
            allDirectories.get().each { directory ->
                File dir = directory.asFile
                if (!dir.exists()) return
                dir.eachFileRecurse { file ->
                    if (file.isFile()) {
                        // Entry names are made relative to the directory root and use '/' so they
                        // follow jar naming on any OS.
                        String relativePath = file.path.substring(dir.path.length() + 1)
                            .replace(File.separator, '/')
                        // The first directory or jar holding a given name wins; later copies are
                        // skipped, since a jar stream rejects a repeated entry name.
                        if (!processedEntries.add(relativePath)) return
                        outputStream.putNextEntry(new JarEntry(relativePath))
                        new FileInputStream(file).withCloseable {
                            outputStream.write(it.readAllBytes())
                        }
                        outputStream.closeEntry()
                    }
                }
            }
            // 再处理 JAR 中的文件（跳过已写入的条目）
            allJars.get().each { file ->
                new JarFile(file.asFile).withCloseable { JarFile jarFile ->
                    jarFile.entries().each { entry ->
                        // Directory entries are dropped, and so are names already written from a
                        // directory or an earlier jar.
                        if (!entry.isDirectory() && processedEntries.add(entry.name)) {
                            // Only this one class is rewritten. Its bytes come from injectCode, which
                            // needs the route names gathered in the first pass.
                            if (entry.name == "com/alibaba/android/arouter/core/LogisticsCenter.class") {
                                println("ARouter-Plugin: Patching LogisticsCenter...")
                                byte[] bytes = injectCode(jarFile.getInputStream(entry), routerClasses)
                                outputStream.putNextEntry(new JarEntry(entry.name))
                                outputStream.write(bytes)
                                outputStream.closeEntry()
                            } else {
                                outputStream.putNextEntry(new JarEntry(entry.name))
                                jarFile.getInputStream(entry).withCloseable {
                                    outputStream.write(it.readAllBytes())
                                }
                                outputStream.closeEntry()
                            }
                        }
                    }
                }
            }
        } finally {
            // Closing writes the jar's central directory; without it the output is not a readable
            // archive.
            outputStream.close()
        }
    }


    // 判断是否为ARouter生成的路由类
    boolean isRouterClass(String className) {
        // 以 ARouter 路由包名开头
        boolean isArouterClass = className.startsWith("com.alibaba.android.arouter.routes.ARouter")
        // 排除内部类、匿名类等特殊情况（如 ClassName$1）
        boolean isAuxiliaryClass = className.matches('.*?\\$\\d+($|\\$.*)')
        // 仅保留包含 $$Root$$、$$Interceptors$$ 或 $$Providers$$ 的类
        boolean isMainRoute = className.contains("\$\$Root\$\$") ||
                className.contains("\$\$Interceptors\$\$") ||
                className.contains("\$\$Providers\$\$")
        // All three tests must hold. For example,
        // com.alibaba.android.arouter.routes.ARouter$$Root$$app is kept, while
        // ARouter$$Root$$app$1 is dropped because the regex matches a '$' followed by digits at
        // the end or before another '$'.
        return isArouterClass && isMainRoute && !isAuxiliaryClass
    }


    // 注入代码到LogisticsCenter的loadRouterMap方法，使其能加载扫描到的Router
    byte[] injectCode(InputStream inputStream, Set<String> routerClasses) {
        ClassReader cr = new ClassReader(inputStream)
        ClassNode cn = new ClassNode()
        cr.accept(cn, 0)

        // Every method named loadRouterMap is patched, whatever its descriptor.
        cn.methods.each { method ->
            if (method.name == "loadRouterMap") {
                // 找到所有 RETURN 指令
                def returnNodes = []
                for (AbstractInsnNode insn in method.instructions) {
                    // Only void RETURN opcodes are collected, so registration runs before each
                    // normal exit of the method.
                    if (insn.getOpcode() == Opcodes.RETURN) {
                        returnNodes.add(insn)
                    }
                }
                if (returnNodes.isEmpty()) {
                    println "Warning: No RETURN instruction found in loadRouterMap"
                    // This returns only from the closure for this method, so the class is still
                    // written back unchanged.
                    return
                }
                // 在每个 RETURN 前插入注册代码
                returnNodes.each { returnNode ->
                    InsnList instructions = new InsnList()
                    // For each name, pushes the string and calls the static register(String). With
                    // two routes, each return gets four new instructions, in HashSet iteration
                    // order.
                    routerClasses.each { className ->
                        // 调用 register(java.lang.String) 方法
                        instructions.add(new LdcInsnNode(className))
                        instructions.add(new MethodInsnNode(
                                Opcodes.INVOKESTATIC,
                                "com/alibaba/android/arouter/core/LogisticsCenter",
                                "register",
                                "(Ljava/lang/String;)V",
                                false
                        ))
                    }
                    // A fresh InsnList is built per return because insertBefore moves its nodes
                    // into the method and leaves the list empty.
                    method.instructions.insertBefore(returnNode, instructions)
                }
            }
        }

        // COMPUTE_MAXS recomputes the maximum stack size, which each LDC raises by one slot. No
        // jumps are inserted, so frames are not recomputed.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS)
        cn.accept(cw)
        return cw.toByteArray()
    }
}
