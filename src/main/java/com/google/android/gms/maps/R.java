package com.google.android.gms.maps;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int ambientEnabled = 2130968617;
        public static final int cameraBearing = 2130968680;
        public static final int cameraMaxZoomPreference = 2130968681;
        public static final int cameraMinZoomPreference = 2130968682;
        public static final int cameraTargetLat = 2130968683;
        public static final int cameraTargetLng = 2130968684;
        public static final int cameraTilt = 2130968685;
        public static final int cameraZoom = 2130968686;
        public static final int latLngBoundsNorthEastLatitude = 2130968844;
        public static final int latLngBoundsNorthEastLongitude = 2130968845;
        public static final int latLngBoundsSouthWestLatitude = 2130968846;
        public static final int latLngBoundsSouthWestLongitude = 2130968847;
        public static final int liteMode = 2130968872;
        public static final int mapType = 2130968875;
        public static final int uiCompass = 2130968984;
        public static final int uiMapToolbar = 2130968985;
        public static final int uiRotateGestures = 2130968986;
        public static final int uiScrollGestures = 2130968987;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130968988;
        public static final int uiTiltGestures = 2130968989;
        public static final int uiZoomControls = 2130968990;
        public static final int uiZoomGestures = 2130968991;
        public static final int useViewLifecycle = 2130968992;
        public static final int zOrderOnTop = 2130969006;

        private attr() {
        }
    }

    public static final class id {
        public static final int hybrid = 2131296583;
        public static final int none = 2131296831;
        public static final int normal = 2131296832;
        public static final int satellite = 2131296939;
        public static final int terrain = 2131297004;

        private id() {
        }
    }

    public static final class styleable {
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraMaxZoomPreference = 2;
        public static final int MapAttrs_cameraMinZoomPreference = 3;
        public static final int MapAttrs_cameraTargetLat = 4;
        public static final int MapAttrs_cameraTargetLng = 5;
        public static final int MapAttrs_cameraTilt = 6;
        public static final int MapAttrs_cameraZoom = 7;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int MapAttrs_liteMode = 12;
        public static final int MapAttrs_mapType = 13;
        public static final int MapAttrs_uiCompass = 14;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 16;
        public static final int MapAttrs_uiScrollGestures = 17;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
        public static final int MapAttrs_uiTiltGestures = 19;
        public static final int MapAttrs_uiZoomControls = 20;
        public static final int MapAttrs_uiZoomGestures = 21;
        public static final int MapAttrs_useViewLifecycle = 22;
        public static final int MapAttrs_zOrderOnTop = 23;
        public static final int[] MapAttrs = {
                2130968617,
                2130968680,
                2130968681,
                2130968682,
                2130968683,
                2130968684,
                2130968685,
                2130968686,
                2130968844,
                2130968845,
                2130968846,
                2130968847,
                2130968872,
                2130968875,
                2130968984,
                2130968985,
                2130968986,
                2130968987,
                2130968988,
                2130968989,
                2130968990,
                2130968991,
                2130968992,
                2130969006
        };

        private styleable() {
        }
    }
}
