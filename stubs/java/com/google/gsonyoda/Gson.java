// Stand-in for Gson under the repackaged name the SDK imports: hands on to com.google.code.gson.
package com.google.gsonyoda;

public class Gson {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
