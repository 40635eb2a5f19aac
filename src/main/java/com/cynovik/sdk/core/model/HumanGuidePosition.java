package com.cynovik.sdk.core.model;

/**
 * A position of a human guide (type only: no code reads its members).
 */
public class HumanGuidePosition {
}
