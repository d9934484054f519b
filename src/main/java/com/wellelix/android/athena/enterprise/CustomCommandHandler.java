/*
 * Runs the two restriction commands that need two calls on the same target instead of one. It
 * looks up the definition's method on the target by name through reflection, calls it once with
 * each of the two int values and combines the two boolean results with AND. Any other definition
 * name, or a reflection failure (which is logged), yields true.
 */
package com.wellelix.android.athena.enterprise;

import com.wellelix.android.athena.agent.Utilities;

import java.lang.reflect.Method;

public class CustomCommandHandler implements Check
{
    /**
     * Passed as the int argument of each reflective call; the two calls in a branch differ only in
     * this value.
     */
    final int enabledValue = 1;
    final int disabledValue = 2;
    protected PolicyCommand definition;

    public CustomCommandHandler(PolicyCommand definition)
    {
        this.definition = definition;

    }

    @Override
    public Boolean test(Object target) {
        // Stays true whenever no branch returns, so an unmatched name and a caught exception both
        // report success.
        boolean ActualSetting = true;
            if (definition.name.equals("isLockScreenViewAllowed")){
                try
                { // Get both allowed settings



                    boolean isLockWallpaperAllowed = (boolean) target.getClass().getMethod("isLockScreenViewAllowed", Integer.TYPE).invoke(target, disabledValue);
                    boolean isUnlockWallpaperAllowed = (boolean) target.getClass().getMethod("isLockScreenViewAllowed", Integer.TYPE).invoke(target, enabledValue);

                    if (isLockWallpaperAllowed && isUnlockWallpaperAllowed )
                        return true;  // BOTH settings ALLOWED
                    else
                        return false; // ONE or BOTH setting NOT ALLOWED


                } catch (Exception e)
                {
                    Utilities.logSamsungException(e);
                }
            }



            if (definition.name.equals("allowLockScreenView")){

                try
                {
                    // Looked up once with an (int, boolean) signature and reused for both calls,
                    // each passing the definition's payload as the boolean.
                    Method allowLockScreenView = target.getClass().getMethod("allowLockScreenView", Integer.TYPE, Boolean.TYPE);

                    // Get Allowed Status
                    boolean isLockWallpaperChanged = (boolean) allowLockScreenView.invoke(target, disabledValue, definition.payload);
                    boolean isUnlockWallpaperChanged = (boolean) allowLockScreenView.invoke(target, enabledValue, definition.payload);

                    if (isLockWallpaperChanged && isUnlockWallpaperChanged )
                        return true;  // BOTH settings ALLOWED
                    else
                        return false; // ONE or BOTH setting NOT ALLOWED

                } catch (Exception e)
                {
                    Utilities.logSamsungException(e);
                }
            }


        return ActualSetting;

    }
}
