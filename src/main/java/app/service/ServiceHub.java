package app.service;

import com.zennolor.avc.diga.main.MOJApplication;

public class ServiceHub {
    private MOJApplication app;

    public ServiceHub(MOJApplication app) {
        this.app = app;
    }
}
