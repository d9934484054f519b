/*
 * Interface shared by Envelope and EnvelopeBuilder, with no members of its own.
 */
package com.lanretro.starmobile.stapler.messages;

public abstract interface EnvelopeOrBuilder extends com.lanretro.starmobile.stapler.jarjar.utf8.o
{
}
