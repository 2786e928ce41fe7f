package com.rensavio.Entity;

/**
 * One server of a service, as SelectCountryActivity reads it from StaticContext.Services.
 * latency is in milliseconds, -1 until a ping answers.
 */
public class Server {
    public int    id;
    public String address;
    public String flag;
    public String countryName;
    public int    latency = -1;
}
