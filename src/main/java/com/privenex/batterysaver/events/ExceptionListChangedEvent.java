/*
 * Carries no data; its posting alone tells subscribers the exception list changed.
 */
package com.privenex.batterysaver.events;

public class ExceptionListChangedEvent
{
}
