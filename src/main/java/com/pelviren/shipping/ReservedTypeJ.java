package com.pelviren.shipping;

// Empty placeholder type.
public abstract class ReservedTypeJ {
}
