// Stand-in for the media server's module functions: each hook is called on the modules that have a public method of its name.
package com.lanteza.wms.module;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleFunctions
{
	private List<Object> modules = new CopyOnWriteArrayList<Object>();

	public void addModule(Object module)
	{
		modules.add(module);
	}

	private void invoke(String name, Object... args)
	{
		for (Object module : modules)
		{
			for (Method method : module.getClass().getMethods())
			{
				if (!method.getName().equals(name) || method.getParameterCount() != args.length)
					continue;
				try
				{
					method.invoke(module, args);
				}
				catch (Exception e)
				{
					throw new IllegalStateException(name, e);
				}
			}
		}
	}

	public void onHTTPSessionCreate(Object httpSession)
	{
		invoke("onHTTPSessionCreate", httpSession);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(Object httpSession, Object index, Object encInfo, long chunkIndex, int mode)
	{
		invoke("onHTTPCupertinoEncryptionKeyVODChunk", httpSession, index, encInfo, chunkIndex, mode);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(Object httpSession, byte[] encKey)
	{
		invoke("onHTTPCupertinoEncryptionKeyCreateVOD", httpSession, encKey);
	}

	public void onHTTPCupertinoEncryptionKeyRequest(Object httpSession, Object httpReq, Object httpRes)
	{
		invoke("onHTTPCupertinoEncryptionKeyRequest", httpSession, httpReq, httpRes);
	}

	public void onHTTPCupertinoEncryptionKeyData(Object httpSession, Object httpReq, Object httpRes, byte[] encKey)
	{
		invoke("onHTTPCupertinoEncryptionKeyData", httpSession, httpReq, httpRes, encKey);
	}
}
