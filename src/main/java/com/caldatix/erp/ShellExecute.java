/*
 * Runs a command and returns its standard output as text. onCreate stores the created activity in
 * a static field, which getInstance returns. Executer splits the command on whitespace and starts
 * it with /system/bin/ as the working directory. It then reads output lines until the end of the
 * stream, waits for the process to exit and destroys it.
 */
package com.caldatix.erp;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class ShellExecute extends UnityPlayerActivity{


	/**
	 * Null until onCreate runs, and each later creation overwrites it.
	 */
	static UnityPlayerActivity instance;
	public static UnityPlayerActivity getInstance()
	{
		return instance;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		instance = this;
		super.onCreate(savedInstanceState);
	}
	
	
	public void Test()
	{
		ShellExecute ss = new ShellExecute();
		String out = null;
		try {
			 out = ss.Executer("sss");
			
		} catch (Exception e) {
			Log.e("Exception", e.toString());
		}
		Log.d("Output ", out);
	}
	public String Executer(String command)
	{
		System.out.println("Executer!");
		StringBuffer output = new StringBuffer();
		File file = new File("/system/bin/");
		
		
		Process p = null;
		try
		{
			// Runs of whitespace count as one separator, and no shell parses quotes or pipes.
			String[] commandArgs= command.trim().split("\\s+");
			
			p = Runtime.getRuntime().exec(commandArgs,null,file);

		BufferedReader reader = 
                       new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = "";	
		System.out.println("x\n");
	
			while((line = reader.readLine())!=null){
			output.append(line + "\n");
			
			System.out.println("t\n");
			
			}
			System.out.println("m\n");
			// Waiting only after the output is read, so a process that fills the pipe can finish.
			p.waitFor();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("error");
		}
		finally {
			// destroy also closes the process's streams, which the reader wraps.
			if (p != null) p.destroy();
		}

		// After a failure this holds only the lines read before it, which may be none.
		String textout = output.toString();
		System.out.println("testOut");
		System.out.println(textout);
		return textout;

	}

	

	

}
