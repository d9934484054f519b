/*
 * Creates the empty value objects and tasks a caller fills before handing them to a Stapler, and
 * the Stapler itself.
 */
package com.lanretro.starmobile.stapler;

public interface StaplerFactory {
    FileInfo createFileInfo();

    FileReputation createFileReputation();

    FileReputationInput createFileReputationInput();

    FileReputationResult createFileReputationResult();

    FileReputationTask createFileReputationTask();

    LiveUpdatePackage createLiveUpdatePackage();

    Stapler createStapler();
}
