package com.my.warface.online.fps.pvp.action.shooter.resources;

public final class R {

    private R() {}

    public static final class drawable {

        public static final int notif_icon = 2131099791;

        private drawable() {}

    }

}
