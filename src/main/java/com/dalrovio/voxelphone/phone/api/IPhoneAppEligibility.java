package com.dalrovio.voxelphone.phone.api;

import net.minecraft.server.level.ServerPlayer;

/** Per-player eligibility check for an app. */
@FunctionalInterface
public interface IPhoneAppEligibility {
    /**
     * A functional interface, so a lambda can supply the check.
     */
    boolean test(ServerPlayer player, IPhoneApp app);
}
