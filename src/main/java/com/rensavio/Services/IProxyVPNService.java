package com.rensavio.Services;

public interface IProxyVPNService {
    void onProxyVPNServiceMessage(String Service, String Event);
}
