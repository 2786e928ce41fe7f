package com.rensavio.Interfaces;

import com.rensavio.Entity.Server;

public interface OnServerClickListener {
    void onClick(Server server);
}
