// Stand-in for Minecraft's NearestAttackableTargetGoal: targets the nearest entity of a class that passes its
// predicate (and, if asked, that the mob can see) within follow range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> f_26048_;
    protected final int f_26049_;
    protected LivingEntity f_26050_;
    private final boolean mustSee;
    private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int randomInterval, boolean mustSee, boolean mustReach,
            Predicate<LivingEntity> selector) {
        super(mob);
        this.f_26048_ = type;
        this.f_26049_ = randomInterval;
        this.mustSee = mustSee;
        this.selector = selector;
    }

    @Override
    public boolean m_8036_() {
        if (f_26049_ > 0 && f_26135_.m_217043_().m_188503_(f_26049_) != 0) return false;
        // Searches 16 blocks out on every axis, where Minecraft uses the mob's follow-range
        // attribute sideways and 4 blocks up and down.
        f_26050_ = f_26135_.m_9236_().m_6443_(f_26048_, f_26135_.m_20191_().m_82400_(16.0D), e -> e != f_26135_ && e.m_6084_()
                        && (selector == null || selector.test(e)) && (!mustSee || f_26135_.m_142582_(e)))
                .stream().min(Comparator.comparingDouble(f_26135_::m_20280_)).orElse(null);
        return f_26050_ != null;
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26050_);
    }
}
