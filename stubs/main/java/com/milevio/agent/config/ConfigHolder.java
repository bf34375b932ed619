package com.milevio.agent.config;

import com.milevio.agent.SessionTracker;

/** Stand-in for the analytics SDK's reporting configuration (outside code): it holds the tracker. */
public class ConfigHolder {
    public SessionTracker sessionTracker;
}
