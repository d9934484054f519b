/*
 * Builds one behavior message by looping over the tags taken from the input until tag 0, or until
 * an unhandled tag is refused by input.b, storing each known field and setting its presence bit.
 * The has methods test those bits, and d() applies the required-field rule through them. Failures
 * of either kind leave through sneakyThrow as a j built from this partly filled message.
 */
package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.c;
import com.lanretro.starmobile.stapler.jarjar.utf8.f;
import com.lanretro.starmobile.stapler.jarjar.utf8.g;
import com.lanretro.starmobile.stapler.jarjar.utf8.h;
import com.lanretro.starmobile.stapler.jarjar.utf8.j;
import com.lanretro.starmobile.stapler.jarjar.utf8.p;

import java.io.IOException;

/**
 * One greyware behavior. Presence bits are name 1, level 2 and leak details 4; tags 10, 16 and 26
 * are fields 1 to 3. The name is required, and leak details must pass d() when present.
 */
public final class GreywareBehaviorMessage extends h {

    /**
     * Every call to a constructs a new message from the given input and registry.
     */
    public static p PARSER = new c() {
        @Override
        public final Object a(f input, g extensionRegistry) {
            return new GreywareBehaviorMessage(input, extensionRegistry);
        }
    };

    int bitFlags;
    /**
     * Holds whatever input.c() returned and is turned into a String by GreywareMessage.text on
     * every getName call.
     */
    Object name = "";
    int level;
    /**
     * Starts as the default leak details, so getLeakDetails returns that shared instance when tag
     * 26 never appears.
     */
    LeakDetailsMessage leakDetails = LeakDetailsMessage.getDefaultInstance();

    private GreywareBehaviorMessage(f input, g extensionRegistry) {
        super((byte) 0);
        try {
            boolean done = false;
            while (!done) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    case 10:
                        bitFlags |= 1;
                        // A repeated tag 10 overwrites, so the last name in the input wins; 10 is
                        // field 1 times 8 plus 2.
                        name = input.c();
                        break;
                    case 16:
                        bitFlags |= 2;
                        level = input.b();
                        break;
                    case 26:
                        bitFlags |= 4;
                        // A later tag 26 replaces the earlier leak details instead of merging with
                        // them.
                        leakDetails = (LeakDetailsMessage) input.a(LeakDetailsMessage.PARSER, extensionRegistry);
                        break;
                    default:
                        // A false result ends the loop just as tag 0 does; fields already read
                        // stay set.
                        if (!input.b(tag)) {
                            done = true;
                        }
                        break;
                }
            }
        } catch (j e) {
            throw sneakyThrow(e.a(this));
        } catch (IOException e) {
            // A plain IOException is wrapped in a new j carrying its message, so both catch paths
            // throw a j.
            throw sneakyThrow(new j(e.getMessage()).a(this));
        }
    }

    public final boolean hasName() {
        return (bitFlags & 1) == 1;
    }

    public final String getName() {
        return GreywareMessage.text(name);
    }

    public final boolean hasLevel() {
        return (bitFlags & 2) == 2;
    }

    public final int getLevel() {
        return level;
    }

    public final boolean hasLeakDetails() {
        return (bitFlags & 4) == 4;
    }

    public final LeakDetailsMessage getLeakDetails() {
        return leakDetails;
    }

    @Override
    public final boolean d() {
        // Example: a name with no leak details gives true, while leak details whose d() is false
        // give false; unlike the list message this is recomputed on each call.
        return hasName() && (!hasLeakDetails() || leakDetails.d());
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
