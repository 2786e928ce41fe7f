package com.rensavio.Services;

public interface IDigitalResistanceService {
    void onResistanceServiceMessage(String Service, String Event);
}
