package com.rensavio.Interfaces;

public interface OnNewsClickedListener {
    void OnNewsClicked(String url, String header);
}
