/*
 * Declares the Oracle-package PermissionWriterManager, which inherits all base behaviour
 * unchanged.
 */
package net.gartania.call.manager.oracle;

public class PermissionWriterManager extends net.gartania.call.manager.PermissionWriterManager{
}
