package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the sms: connection of the SMS transport (part of the billing service), which
 * MicroEmulator lacks: Connector.open finds it here and it opens none, so no message is ever sent.
 */
public class Connection implements ConnectionImplementation
{
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        throw new ConnectionNotFoundException(name);
    }
}
