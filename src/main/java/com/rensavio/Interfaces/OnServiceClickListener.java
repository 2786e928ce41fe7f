package com.rensavio.Interfaces;

public interface OnServiceClickListener {
    void onClick(String serviceName);
}
