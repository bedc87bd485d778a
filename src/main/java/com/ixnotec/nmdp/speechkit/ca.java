package com.ixnotec.nmdp.speechkit;

/**
 * Thrown by a download handler that cannot take a chunk.
 */
public class ca extends Exception
{
}
