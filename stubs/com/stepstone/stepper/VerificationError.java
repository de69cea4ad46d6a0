package com.stepstone.stepper;

/**
 * Stand-in for material-stepper's VerificationError, which no registry here serves: the error a
 * step reports when it cannot be left. This stand-in never verifies steps, so nothing raises it.
 */
public class VerificationError {
}
