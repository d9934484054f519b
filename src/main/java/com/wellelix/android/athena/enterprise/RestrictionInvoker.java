/*
 * Runs one PolicyCommand against a policy object by reflection as a Check: with no payload it
 * calls the no-argument method named by the command and returns its Boolean, and with a Boolean
 * payload it calls the one-argument boolean method of that name.
 */
package com.wellelix.android.athena.enterprise;

import com.wellelix.android.athena.agent.Utilities;

public class RestrictionInvoker  implements Check
{    
  protected PolicyCommand command;    
  
  public RestrictionInvoker(PolicyCommand _command)
  {
    this.command = _command;
  }

  @Override
  public Boolean test(Object _intf)
      {
        // Starts true and keeps that value when the reflective call throws, since the catch only
        // logs; a null result becomes false at the end.
        Boolean retval = true;
        if  (null == this.command.payload)
          {
            try
              {
                retval = (Boolean) 
                _intf.getClass().getMethod(command.name).invoke(_intf);
              }
            catch (Exception e)
              {
                Utilities.logSamsungException (e);
              }
          }
        else
          {
            // Matching the class name accepts only java.lang.Boolean payloads; any other type
            // throws UnsupportedOperationException, which is not caught here and reaches the
            // caller.
            if (this.command.payload.getClass ().getName().equals ("java.lang.Boolean"))
              {
                try
                  {
                    retval = (Boolean) 
                      _intf.getClass().getMethod(this.command.name, boolean.class).invoke(_intf, (Boolean)this.command.payload);
                  }
                catch (Exception e)
                  {
                    Utilities.logSamsungException (e);
                  }
              }
            else throw new UnsupportedOperationException(String.format ("SDK %s not found",  this.command.name));
          }
            if  (null == retval)
              retval = false;
            
        return  retval;
      }
}
