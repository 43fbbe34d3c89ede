/*
 * Tests the ARouter Gradle plugin through AndroidHost, which applies it to a fresh project and
 * wires each variant's class directories, jars and output jar into a RouterMappingTask. The helper
 * type builds minimal class bytes with ASM, jar packs entries into a temporary jar, and run
 * executes the debug task's action and returns its merged jar. The tests cover task registration
 * per variant, merge order and deduplication, which class names count as routes, and the
 * loadRouterMap patch, which is checked by loading the merged jar in a separate class loader and
 * calling the patched method.
 */
package com.mirenix.arouter.plugin

import com.mirenix.arouter.host.AndroidHost
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode

import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

import static org.objectweb.asm.Opcodes.*

class ARouterPluginTest {
    // A slash-separated prefix; tests append a kind such as Root$$app and swap slashes for dots
    // when they need a class name.
    static final String ROUTES = 'com/alibaba/android/arouter/routes/ARouter$$'
    static final String CENTER = 'com/alibaba/android/arouter/core/LogisticsCenter'

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    // An empty class; a LogisticsCenter also gets register(String), adding to its static list
    // names, and loadRouterMap(boolean), returning on either branch, or throwing when noReturn.
    static byte[] type(String name, boolean noReturn = false) {
        // COMPUTE_FRAMES also computes max stack and locals, so the visitMaxs(0, 0) calls below
        // are placeholders; the frames are needed for the branch in loadRouterMap at V1_8.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES)
        cw.visit(V1_8, ACC_PUBLIC, name, null, 'java/lang/Object', null)
        if (name == CENTER) {
            // names has no initializer, so a caller must assign a list before register runs or the
            // add call fails on null.
            cw.visitField(ACC_PUBLIC | ACC_STATIC, 'names', 'Ljava/util/List;', null, null)
            def register = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, 'register', '(Ljava/lang/String;)V', null, null)
            register.visitFieldInsn(GETSTATIC, CENTER, 'names', 'Ljava/util/List;')
            register.visitVarInsn(ALOAD, 0)
            register.visitMethodInsn(INVOKEINTERFACE, 'java/util/List', 'add', '(Ljava/lang/Object;)Z', true)
            // The boolean from List.add is dropped so the stack is empty at the void return.
            register.visitInsn(POP)
            register.visitInsn(RETURN)
            register.visitMaxs(0, 0)
            def load = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, 'loadRouterMap', '(Z)V', null, null)
            if (noReturn) {
                // Throwing null leaves the method with no RETURN at all, which is the case the
                // warning test checks.
                load.visitInsn(ACONST_NULL)
                load.visitInsn(ATHROW)
            } else {
                // Two RETURNs give two exit points: loadRouterMap(true) leaves at the first, and
                // false jumps to other and leaves at the second.
                Label other = new Label()
                load.visitVarInsn(ILOAD, 0)
                load.visitJumpInsn(IFEQ, other)
                load.visitInsn(RETURN)
                load.visitLabel(other)
                load.visitInsn(RETURN)
            }
            load.visitMaxs(0, 0)
        }
        cw.visitEnd()
        return cw.toByteArray()
    }

    File jar(String name, Map<String, byte[]> entries) {
        File file = new File(tmp.root, name)
        // withCloseable closes the jar even if a write fails; entries go in the map's iteration
        // order.
        new JarOutputStream(new FileOutputStream(file)).withCloseable { out ->
            entries.each { entry, bytes ->
                out.putNextEntry(new JarEntry(entry))
                out.write(bytes)
                out.closeEntry()
            }
        }
        return file
    }

    RouterMappingTask task(List<File> inputs = []) {
        // Each test maps debug to out.jar, so task() and run() both resolve the same task and
        // output file.
        return AndroidHost.apply([debug: new File(tmp.root, 'out.jar')], inputs).tasks.getByName('debugARouterPlugin')
    }

    File run(List<File> inputs) {
        // taskAction is called directly, outside Gradle's task execution.
        task(inputs).taskAction()
        return new File(tmp.root, 'out.jar')
    }

    @Test
    void registersOneWiredTaskPerVariant() {
        File dir = tmp.newFolder('classes'), lib = jar('lib.jar', [:]), out = new File(tmp.root, 'release.jar')
        def project = AndroidHost.apply([debug: new File(tmp.root, 'debug.jar'), release: out], [dir, lib])
        assert project.tasks.withType(RouterMappingTask)*.name.sort() == ['debugARouterPlugin', 'releaseARouterPlugin']
        RouterMappingTask task = project.tasks.getByName('releaseARouterPlugin')
        // The host sorts inputs into directories and jars by the .jar suffix.
        assert task.allDirectories.get()*.asFile == [dir]
        assert task.allJars.get()*.asFile == [lib]
        assert task.output.get().asFile == out
    }

    @Test
    void mergesEveryFileOnceAndTheFirstInputWins() {
        File dir = tmp.newFolder('classes'), dir2 = tmp.newFolder('classes2')
        [dir, dir2].each { new File(it, 'com/a').mkdirs() }
        new File(dir, 'com/a/Dir.class').bytes = type('com/a/Dir')
        // dir2 and second.jar both hold a different Dir.class, with bytes 4 and 5; only the first
        // directory's copy may survive.
        new File(dir2, 'com/a/Dir.class').bytes = [4] as byte[]
        // 'com/' is a directory entry and must not appear among the output names.
        File first = jar('first.jar', ['com/': new byte[0], 'com/a/Same.class': [1] as byte[]])
        File second = jar('second.jar', ['com/a/Same.class': [2] as byte[], 'com/a/Other.class': [3] as byte[],
                                         'com/a/Dir.class' : [5] as byte[]])
        new JarFile(run([dir, dir2, first, second])).withCloseable { out ->
            assert out.entries()*.name.sort() == ['com/a/Dir.class', 'com/a/Other.class', 'com/a/Same.class']
            // Same.class exists in both jars; first.jar comes earlier in the input list, so its
            // byte 1 is kept.
            assert out.getInputStream(out.getEntry('com/a/Same.class')).bytes == [1] as byte[]
            assert out.getInputStream(out.getEntry('com/a/Dir.class')).bytes == type('com/a/Dir')
        }
    }

    @Test
    void findsOnlyMainRouteClasses() {
        RouterMappingTask task = task()
        String routes = ROUTES.replace('/', '.')
        assert ['Root$$app', 'Interceptors$$app', 'Providers$$app'].every { task.isRouterClass(routes + it) }
        // The match needs the full routes package, not just the simple name.
        assert !task.isRouterClass('com.example.ARouter$$Root$$app')
        // Group classes and nested classes such as $1 or $2$Inner are not route classes.
        assert !task.isRouterClass(routes + 'Group$$app')
        assert !task.isRouterClass(routes + 'Root$$app$1')
        assert !task.isRouterClass(routes + 'Root$$app$2$Inner')
    }

    @Test
    void patchedLoadRouterMapRegistersEveryRouteBeforeEachReturn() {
        File dir = tmp.newFolder('classes')
        new File(dir, ROUTES).parentFile.mkdirs()
        new File(dir, ROUTES + 'Interceptors$$app.class').bytes = type(ROUTES + 'Interceptors$$app')
        File lib = jar('lib.jar', [(CENTER + '.class')           : type(CENTER),
                                   (ROUTES + 'Root$$app.class')  : type(ROUTES + 'Root$$app'),
                                   (ROUTES + 'Root$$app$1.class'): type(ROUTES + 'Root$$app$1')])
        // A null parent means LogisticsCenter and the routes are loaded only from the merged jar,
        // not from the test classpath.
        Class center = new URLClassLoader([run([dir, lib]).toURI().toURL()] as URL[], (ClassLoader) null)
                .loadClass(CENTER.replace('/', '.'))
        // Groovy sets the static field through the Class object.
        center.names = []
        center.loadRouterMap(true)
        center.loadRouterMap(false)
        List<String> routes = ['Interceptors$$app', 'Root$$app'].collect { (ROUTES + it).replace('/', '.') }
        // Each of the two calls registers both routes, the one from the directory and the one from
        // the jar, so each name appears twice and Root$$app$1 never does.
        assert center.names.sort() == (routes * 2).sort()
    }

    @Test
    void loadRouterMapWithoutReturnIsLeftAsItWas() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream()
        PrintStream stdout = System.out
        // The warning goes to standard output, so it is captured here and restored in finally.
        System.setOut(new PrintStream(printed))
        byte[] bytes
        try {
            bytes = task().injectCode(new ByteArrayInputStream(type(CENTER, true)), [CENTER] as Set)
        } finally {
            System.setOut(stdout)
        }
        assert printed.toString().contains('Warning: No RETURN instruction found in loadRouterMap')
        ClassNode node = new ClassNode()
        new ClassReader(bytes).accept(node, 0)
        // No method call in loadRouterMap means no register call was inserted.
        assert !node.methods.find { it.name == 'loadRouterMap' }.instructions.any { it instanceof MethodInsnNode }
    }
}
