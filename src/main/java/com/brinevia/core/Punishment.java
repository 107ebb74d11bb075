/*
 * Immutable record of one punishment as reported by the plugin that issued it; every field is
 * stored exactly as given, and the times are boxed so that either may be null.
 */
package com.brinevia.core;

/**
 * A punishment as read from the plugin that issued it.
 */
public final class Punishment {

    public final String source;
    public final String type;
    public final String uuid;
    public final String name;
    public final String reason;
    public final String actor;
    public final Long issuedAt;
    public final Long expiresAt;
    public final boolean active;
    public final String externalId;

    public Punishment(String source, String type, String uuid, String name, String reason, String actor,
                      Long issuedAt, Long expiresAt, boolean active, String externalId) {
        this.source = source; this.type = type; this.uuid = uuid; this.name = name;
        this.reason = reason; this.actor = actor; this.issuedAt = issuedAt;
        this.expiresAt = expiresAt; this.active = active; this.externalId = externalId;
    }
}
