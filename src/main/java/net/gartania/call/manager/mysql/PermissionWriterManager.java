/*
 * Declares the MySQL-package PermissionWriterManager, which inherits all base behaviour unchanged.
 */
package net.gartania.call.manager.mysql;

public class PermissionWriterManager extends net.gartania.call.manager.PermissionWriterManager{
}
