// Stand-in for the media server's stream with no client connection.
package com.lanteza.wms.stream;

public class MediaStreamDisconnected extends MediaStreamBase
{
}
