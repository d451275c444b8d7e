package com.daldetro.a7trk.decode;

/**
 * Stop Exception
 *
 * This is just a flag for ending a long task because the user said "STOP!"
 */
public class StopException extends Exception
{
}
