package com.alibaba.blink.store.client;

/**
 * Stand-in for the Hologres RPC client's write options; it has none that change a write here.
 */
public class WriteOptions {
}
