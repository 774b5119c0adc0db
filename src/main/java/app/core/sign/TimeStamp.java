/*
 * Captures one instant at construction and returns it, or a new Date that instant shifted forward
 * by a number of seconds.
 */
package app.core.sign;

import java.util.Date;

public class TimeStamp {
	
		private Date now = null;
		public TimeStamp(){
			now = new Date();
		}
		
		/**
	     * 取得当前时间
	     */
		public Date getTSDate(){
			return now;
		}
		
		/**
	     * 取得之后的时间
	     * @param seconds 单位秒
	     */
		public Date getTSDate(Long seconds){
			Date d = new Date();
			d.setTime(now.getTime() + seconds*1000);//秒转换为毫秒
			return d;
		}
		
		
}
