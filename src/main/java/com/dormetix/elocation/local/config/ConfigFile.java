/*
 * Reads and writes a simple INI-style file of bracketed sections holding key=value lines, kept
 * under the external storage root. Sections live in one insertion-ordered map shared by set, load
 * and save: load adds what it parses to that map and returns the same map, and save writes out
 * whatever the map holds, so values put in with set and values read from a file end up together.
 */
package com.dormetix.elocation.local.config;

import android.os.Environment;

import com.dormetix.elocation.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigFile {

    //配置文件保存路径
    public final static String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    //默认换行符
    private String line_separator = "";
    //字符集
    private String charSet = "UTF-8";
    //节
    private Map<String,Section> sections;

    public ConfigFile(){
        sections = new LinkedHashMap<>();
        Logger.d("ConfigFile", PATH);
    }

    /**
     * A missing section is created under the given name; putting an existing one back keeps its
     * first position in the map.
     */
    public void set(String section, String key, Object value){
        Section sectionObject = sections.get(section);
        if(sectionObject == null) {
            sectionObject =new Section(section);
        }
        sectionObject.set(key, value);
        sections.put(section, sectionObject);
    }

    /**
     * 加载配置文件
     * @throws IOException
     */
    public Map<String, Section> load(String key) throws IOException {
        FileInputStream in=new FileInputStream(new File(PATH + key));
        BufferedReader input = new BufferedReader(new InputStreamReader(in,charSet));
        return loadConfig(input);
    }

    /**
     * 读取数据
     * @throws IOException
     */
    private Map<String, Section> loadConfig(BufferedReader input) throws IOException{
        String line=null;
        Section section=null;
        // Only a whole line whose first character is '[' and last is ']' starts a section; its
        // name is what lies between them, and a repeated name replaces the earlier section.
        Pattern pattern =  Pattern.compile("^\\[.*\\]$");
        while((line=input.readLine())!=null){
            Matcher m=pattern.matcher(line);
            if(m.matches()){
                line = line.trim();
                section = new Section();
                section.setName(line.substring(1, line.length()-1));
                sections.put(section.getName(), section);
            }else {
                // Splitting at the first '=' keeps later ones in the value, so "a=b=c" gives key
                // "a" and value "b=c"; lines with no '=' or before any section are skipped, and
                // nothing is trimmed.
                String[] str = line.split("=", 2);
                if(section != null && str.length == 2)
                    section.set(str[0], str[1]);
            }
        }
        input.close();
        return sections;
    }

    /**
     * 保存到文件
     * @throws IOException
     */
    public void save(String key) throws IOException{
        File file = new File(PATH + key);
        FileOutputStream out=new FileOutputStream(file);
        BufferedWriter output=new BufferedWriter(new OutputStreamWriter(out,charSet));
        saveConfig(output);
    }

    /**
     * 保存数据至文件
     * @param output 文件输出流
     * @throws IOException
     */
    private void saveConfig(BufferedWriter output) throws IOException{
        boolean flag = line_separator != null && !line_separator.equals("");
        // Sections and their keys come out in insertion order, each value written through
        // toString, so an Integer 30 is stored as "30" and read back as that string.
        for(Section section : sections.values()){
            output.write("["+section.getName()+"]");
            if(flag) output.write(line_separator);
            else output.newLine();
            Set<Entry<String, Object>> entries= section.getValues().entrySet();
            for(Entry<String, Object> entry : entries){
                output.write(entry.getKey());
                output.write("=");
                output.write(entry.getValue().toString());
                if(flag) output.write(line_separator);
                else output.newLine();
            }
        }
        output.close();
    }

    /**
     * 检查文件是否存在
     */
    public static boolean checkConfig(String key){
        File file = new File(PATH + key);
        return file.exists();
    }

    //节
    public class Section{
        //节名
        private String name;
        //纪录值集合
        private Map<String,Object> values;

        public Section() {

            values=new LinkedHashMap<>();
        }

        public Section(String name) {
            values=new LinkedHashMap<>();
            this.name=name;
        }

        /**
         * 返回节名称
         */
        public String getName() {
            return name;
        }

        /**
         * 设置节名称
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * 获取值
         */
        public Object get(String key){
            return values.get(key);
        }

        /**
         * 获取值
         */
        public Object getOrDefault(String key, Object defaultValue){
            // Returns the default when the key is absent or mapped to null.
            Object object = values.get(key);
            if (object == null) {
                return defaultValue;
            } else return object;
        }

        /**
         * 设置值
         */
        public void set(String key,Object value){
            values.put(key,value);
        }

        /**
         * 获取当前section所有值
         */
        public Map<String, Object> getValues() {
            return values;
        }
    }
}
