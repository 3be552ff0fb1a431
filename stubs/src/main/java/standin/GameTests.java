// Part of the stand-in host's launcher: runs the @GameTest methods of the @GameTestHolder classes the scan found,
// as the game's test runner does: each test's structure template is placed at its own spot in the overworld, the
// method gets a GameTestHelper there, and the test passes when it succeeds before its timeout without a failed check.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

final class GameTests {
    private static final int SPACING = 48;

    private GameTests() {
    }

    static void runAll(ModScanner scan, ClassLoader loader, ServerLevel level, IntConsumer tick, Consumer<String> out) {
        int passed = 0;
        int total = 0;
        for (String holder : scan.gameTestHolders) {
            Class<?> type;
            try {
                type = Class.forName(holder, true, loader);
            } catch (ClassNotFoundException e) {
                out.accept("[test] cannot load " + holder);
                continue;
            }
            PrefixGameTestTemplate prefix = type.getAnnotation(PrefixGameTestTemplate.class);
            for (Method m : type.getDeclaredMethods()) {
                GameTest test = m.getAnnotation(GameTest.class);
                if (test == null) continue;
                String path = (prefix == null || prefix.value() ? type.getSimpleName().toLowerCase() + "." : "") + test.m_177046_();
                ResourceLocation templateId = new ResourceLocation(test.templateNamespace().isEmpty() ? "minecraft" : test.templateNamespace(), path);
                BlockPos origin = new BlockPos(10000 + SPACING * total++, 64, 10000);
                String result = run(m, test, templateId, level, origin, tick);
                if (result == null) passed++;
                out.accept("[test] " + type.getSimpleName() + "." + m.getName() + (result == null ? " passed" : " failed: " + result));
            }
        }
        out.accept(passed + " of " + total + " game tests passed");
    }

    private static String run(Method m, GameTest test, ResourceLocation templateId, ServerLevel level, BlockPos origin, IntConsumer tick) {
        StructureTemplate template = level.m_215082_().m_230407_(templateId).orElse(null);
        if (template == null) return "missing structure template " + templateId;
        template.m_230328_(level, origin, origin, new StructurePlaceSettings(), level.f_46441_, 2);
        GameTestHelper helper = new GameTestHelper(level, origin);
        try {
            m.setAccessible(true);
            m.invoke(null, helper);
            for (int t = 0; !helper.succeeded() && t < test.m_177042_(); t++) tick.accept(1);
            return helper.succeeded() ? null : "timed out after " + test.m_177042_() + " ticks";
        } catch (InvocationTargetException e) {
            return String.valueOf(e.getCause().getMessage());
        } catch (IllegalAccessException e) {
            return e.toString();
        }
    }
}
