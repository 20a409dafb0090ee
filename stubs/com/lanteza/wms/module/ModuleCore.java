// Stand-in for the media server's core module, used here as a logger key.
package com.lanteza.wms.module;

public class ModuleCore
{
}
