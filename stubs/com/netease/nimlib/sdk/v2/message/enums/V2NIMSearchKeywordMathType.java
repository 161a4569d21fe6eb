// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.v2.message.enums;

/**
 * Stand-in for the IM SDK's V2NIMSearchKeywordMathType: how several search keywords combine.
 */
public enum V2NIMSearchKeywordMathType {
    /** any keyword matches */
    V2NIM_SEARCH_KEYWORD_MATH_TYPE_OR,
    /** every keyword matches */
    V2NIM_SEARCH_KEYWORD_MATH_TYPE_ADD
}
