/*
 * Defines five named states whose declaration order fixes each ordinal and comparison.
 */
package com.calnetia

enum class TesterState {
    Idle,
    Running,
    Preparing,
    Finished,
    Error,
}
