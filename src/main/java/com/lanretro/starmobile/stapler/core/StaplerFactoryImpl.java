/*
 * Creates the concrete object behind each stapler interface and returns a new instance on every
 * call. Only createStapler uses the Context given to the constructor, passing it to the new
 * StaplerImpl.
 */
package com.lanretro.starmobile.stapler.core;

import android.content.Context;

import com.lanretro.starmobile.stapler.FileInfo;
import com.lanretro.starmobile.stapler.FileReputation;
import com.lanretro.starmobile.stapler.FileReputationInput;
import com.lanretro.starmobile.stapler.FileReputationResult;
import com.lanretro.starmobile.stapler.FileReputationTask;
import com.lanretro.starmobile.stapler.LiveUpdatePackage;
import com.lanretro.starmobile.stapler.Stapler;
import com.lanretro.starmobile.stapler.StaplerFactory;

public class StaplerFactoryImpl implements StaplerFactory {
    private Context context;

    public StaplerFactoryImpl(Context context) {
        this.context = context;
    }

    @Override
    public FileInfo createFileInfo() {
        // The new FileInfo has no id and reads as -1 until assignId is called on it.
        return new FileInfoImpl();
    }

    @Override
    public FileReputation createFileReputation() {
        return new FileReputationImpl();
    }

    @Override
    public FileReputationInput createFileReputationInput() {
        return new FileReputationInputImpl();
    }

    @Override
    public FileReputationResult createFileReputationResult() {
        return new FileReputationResultImpl();
    }

    @Override
    public FileReputationTask createFileReputationTask() {
        // The new task has no owner, so its cancel only logs a warning until setOwner is called.
        return new FileReputationTaskImpl();
    }

    @Override
    public LiveUpdatePackage createLiveUpdatePackage() {
        return new LiveUpdatePackageImpl();
    }

    @Override
    public Stapler createStapler() {
        return new StaplerImpl(context);
    }
}
