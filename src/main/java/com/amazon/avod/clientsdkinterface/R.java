package com.amazon.avod.clientsdkinterface;

public final class R {
}
