package com.wellelix.android.athena.host;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends single-question DNS queries over UDP, trying each server in order with doubling timeouts.
 */
class DnsClient
{
	private List<SocketAddress> servers = null;
	private int timeoutMs = 0;
	private int retries = 0;
	private int queryId = 0;
	
	/**
	 * Servers are tried in the given order, with unparseable entries and duplicates dropped. When
	 * construction completes the list is not empty, because the last fallback is two literal
	 * addresses.
	 */
	public DnsClient(String[] servers, int timeoutMs, int retries)
	{
		this.servers = new ArrayList<SocketAddress>();

		if (servers != null) {
			for (String server : servers) { 
				addServer(server);
			}
		}
		
		if (this.servers.isEmpty())
		{
			// None of the specified DNS servers could be used, fall back to the system DNS servers.
			addServer(getSystemProperty("net.dns1"));
			addServer(getSystemProperty("net.dns2"));
		}

		if (this.servers.isEmpty()) 
		{
			// The system DNS servers could not be determined, fall back to the public DNS
			// servers 8.8.8.8 and 8.8.4.4 (both Google's public DNS servers).
			addServer("8.8.8.8:53");
			addServer("8.8.4.4:53");
		}
		
		// Wrapped so that callers of getServers cannot alter the list that queries iterate.
		this.servers = Collections.unmodifiableList(this.servers);
		// The timeout is at least 1000 ms, and retries is at least 0, so every server gets one
		// attempt.
		this.timeoutMs = (timeoutMs >= 1000) ? timeoutMs : 1000;
		this.retries = (retries >= 0) ? retries : 0;
	}
	
	public synchronized List<DnsAnswer> query(String domainName, int recordType)
	{
		// Wraps to the 16-bit DNS ID field, so 65535 becomes 0. The method is synchronized, so
		// queries never race on the ID.
		queryId = (queryId + 1) & 0xFFFF;
		byte[] queryPacket = new DnsQuery(queryId, domainName, recordType).getPacket();
		List<DnsAnswer> answers = new ArrayList<DnsAnswer>();
		
		for (SocketAddress server : servers)
		{
			int timeout = timeoutMs;
			
			// Each server gets retries + 1 attempts with a doubling timeout. With 1000 ms and 2
			// retries the timeouts are 1000, 2000, then 4000 ms.
			for (int retry = retries; retry >= 0; timeout *= 2, --retry)
			{
				byte[] response = sendQuery(server, queryPacket, timeout);
				if (response != null)
				{
					// Answers parsed before a malformed record are kept, so a partly readable
					// reply still ends the search.
					parseResponse(response, answers);
					// A reply with no answers counts like a timeout, so the same server is asked
					// again until its attempts run out.
					if (answers.size() > 0)
					{
						// We got a valid response from this server.  don't bother trying the other servers
						return answers;
					}
				}
			}
		}
		
		// Empty when every server failed or returned no answers.
		return answers;
	}
	
	public List<SocketAddress> getServers()
	{
		return servers;
	}
	
	/**
	 * Accepts "host", "host:port" and "[ipv6]:port". A missing or non-numeric port leaves 53, null
	 * or empty input adds nothing, and an address already listed is skipped.
	 */
	private void addServer(String addr)
	{
		Log.v("DNSCLIENT", "DnsClient.addServer(), address at entry: " + addr);
		String host = (addr != null) ? addr : "";
		int port = 53;						// Default to port 53
		
		// support for ipv6: [<addr>]:<port>
		int firstColon = host.indexOf(':');
		int lastColon = host.lastIndexOf(':');
		// Two or more colons means IPv6. Without a ']' the whole string is kept as the host, with
		// port 53.
		if (firstColon != lastColon)
		{
			// ipv6
			int hostEnd = host.indexOf(']');
			if (hostEnd >= 0)
			{
				try { port = Integer.parseInt(host.substring(lastColon + 1)); }
				catch (NumberFormatException e) {}
				
				// Expects the address to start with '[', and drops it along with everything from
				// ']' on.
				host = host.substring(1, hostEnd);
			}
		}
		else if (firstColon >= 0)
		{
			// ipv4
			try { port = Integer.parseInt(host.substring(firstColon + 1)); }
			catch (NumberFormatException e) {}
			
			host = host.substring(0, firstColon);
		}
		
		Log.v("DNSCLIENT", "DnsClient.addServer(), address after parse: " + host + ", port: " + port);
		if (host.length() > 0)
		{
			InetSocketAddress server = new InetSocketAddress(host, port);
			if (!this.servers.contains(server)) {
				this.servers.add(server);
			}
		}
	}
	
	private byte[] sendQuery(SocketAddress dnsServer, byte[] queryPacket, int timeout)
	{
		// 512 bytes is the classic UDP DNS message limit, and a longer datagram is truncated to
		// fit.
		DatagramPacket response = new DatagramPacket(new byte[512], 512);
		DatagramPacket queryPacketPacket = new DatagramPacket(queryPacket, queryPacket.length);
		DatagramSocket socket = null;

		try
		{
			socket = new DatagramSocket();
			// Connecting makes the socket accept datagrams only from this server.
			socket.connect(dnsServer);
			socket.setSoTimeout(timeout);
			socket.send(queryPacketPacket);
			socket.receive(response);
			
			byte[] data = new byte[response.getLength()];
			System.arraycopy(response.getData(), response.getOffset(), data, 0, data.length);
			// Only a full 12-byte header whose ID matches the query is accepted. Anything else
			// returns null and counts as a failed attempt.
			if ((data.length >= 12) && (queryPacket.length >= 12) && (data[0] == queryPacket[0]) && (data[1] == queryPacket[1]))
			{
				return data;
			}
		}
		catch (Exception e)
		{
			// If any exceptions occur, we should just retry the query
		}
		finally
		{
			if (socket != null)
			{
				try { socket.close(); }
				catch (Exception e) {}
				
				socket = null;
			}
		}
		
		return null;
	}

	/**
	 * Appends one DnsAnswer per answer record. An out-of-range read ends parsing through the
	 * catch, and answers already added are kept.
	 */
	private void parseResponse(byte[] b, List<DnsAnswer> answers)
	{
		try
		{
			// Skips the 12-byte header. The question count is at bytes 4-5 and the answer count at
			// bytes 6-7.
			int offset = 12;
			
			// Read the question and answer counts
			int query = ((b[4] & 0xFF) << 8) | (b[5] & 0xFF);
			int answ = ((b[6] & 0xFF) << 8) | (b[7] & 0xFF);
			
			// Skip all of the questions
			for (int q = 0; q < query; q++)
			{
				// The extra 4 bytes skip each question's type and class.
				offset = readName(b, offset, new StringBuilder(), 0) + 4;
			}
			
			// Interpret the query response
			for (int a = 0; a < answ; a++)
			{
				StringBuilder name = new StringBuilder();
				offset = readName(b, offset, name, 0);
				
				int type = ((b[offset++] & 0xFF) << 8) | (b[offset++] & 0xFF);
				// Skips the 2-byte class and the 4-byte TTL, landing on the data length.
				offset += 6;
				
				int dataLength = ((b[offset++] & 0xFF) << 8) | (b[offset++] & 0xFF); 
				answers.add(new DnsAnswer(name.toString(), type, b, offset, dataLength));
				offset += dataLength;
			}
		}
		catch (Exception e)
		{
			// If any exception occurs during the parsing, that is ok.  we can just return a blank list.  it
			// just means the framework should try the next DNS server in the list.
		}
	}

	// Reads a (possibly compressed) name into sb and returns the offset just past it.
	private static int readName(byte[] b, int offset, StringBuilder sb, int depth)
	{
		// A depth of 4 bounds chains of compression pointers, so a pointer loop throws instead of
		// recursing forever.
		if ((b == null) || (offset < 0) || (sb == null) || (depth >= 4))
		{
			throw new IllegalArgumentException();
		}

		while (b[offset] != 0)
		{
			// Either top bit set is read as a pointer whose low 14 bits are an absolute offset;
			// 0xC0 0x0C points to byte 12. Returns just past the 2-byte pointer, not past the
			// target.
			if ((b[offset] & 0xC0) != 0)
			{
				readName(b, ((b[offset] & 0x3F) << 8) | (b[offset + 1] & 0xFF), sb, depth + 1);
				offset += 2;
				return offset;
			}

			if (sb.length() > 0)
			{
				sb.append('.');
			}
	
			for (int size = (int) (b[offset++] & 0xFF); size > 0; --size)
			{
				sb.append((char) b[offset++]);
			}
		}
	
		// Steps over the zero byte that ends the name.
		offset++;
		
		return offset;
	}
	
	/**
	 * android.os.SystemProperties is not in the public SDK, so it is reached by reflection. Any
	 * failure yields null, which addServer ignores.
	 */
	private static String getSystemProperty(String key)
	{
		String value = null;
		
		try 
		{
			// SystemProperties.get(key);
			Class< ? > systemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method get = systemPropertiesClass.getMethod("get", new Class< ? >[] { String.class });
			value = (String) get.invoke(null, new Object[] { key });
		}
		catch (Exception e)
		{
			// If this method generates an exception, return null
			value = null;
		}
		
		return value;
	}	
	
	/**
	 * Holds its own copy of one record's data, and getData returns that array itself.
	 */
	public static class DnsAnswer
	{
		private String name = null;
		private int type = 0;
		private byte[] data = null;

		public DnsAnswer(String name, int type, byte[] data, int offset, int count)
		{
			this.name = name;
			this.type = type;
			this.data = new byte[count];
			// Throws when the stated length runs past the buffer, and parseResponse catches it.
			System.arraycopy(data, offset, this.data, 0, count);
		}

		public int getType()
		{
			return type;
		}

		public byte[] getData()
		{
			return data;
		}
	}
	
	private static class DnsQuery
	{
		private ByteArrayOutputStream dns = null;
		private byte[] packet = null;

		public DnsQuery(int queryId, String anchor, int type)
		{
			dns = new ByteArrayOutputStream(128);
			
			writeShort((int) (queryId & 0xFFFF));
			writeShort((int) 0x0100); // Recursion desired flag...
			writeShort((int) 0x0001); // Questions
			writeShort((int) 0x0000); // Answers
			writeShort((int) 0x0000); // Authorities
			writeShort((int) 0x0000); // Additional
			writeName(anchor);
			writeShort((int) (type & 0xFFFF));
			writeShort((int) 0x0001); // Class IN
			
			packet = dns.toByteArray();
		}

		public byte[] getPacket()
		{
			return packet;
		}

		private void writeByte(int b)
		{
			dns.write(b & 0xFF);
		}

		private void writeShort(int s)
		{
			writeByte(s >> 8);
			writeByte(s);
		}

		private void writeName(String name)
		{
			int length = (name != null) ? name.length() : 0;

			// Iterate the various segments...
			for (int offset = 0; offset < length; ++offset)
			{
				int seperator = name.indexOf('.', offset);
	
				if (seperator < 0)
				{
					seperator = name.length();
				}
	
				writeByte(seperator - offset);
	
				while (offset < seperator)
				{
					writeByte(name.charAt(offset));
					++offset;
				}
			}
	
			writeByte(0);
		}
	}
}
