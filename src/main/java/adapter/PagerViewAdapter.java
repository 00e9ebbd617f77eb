/*
 * Supplies a two-page pager whose fragments are created once in the constructor; getItem hands
 * back those same instances for positions 0 and 1, and getCount fixes the page total at two.
 */
package adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.selvivia.Pager_1;
import com.selvivia.Pager_2;

/**
 * Adapter：数据适配器
 * 控制碎片的调用
 */
public class PagerViewAdapter extends FragmentPagerAdapter
{
	private Pager_1 pager_1=null;
	private Pager_2 pager_2=null;
	private int PAGER_COUNT =2;//碎片总数
	
	//构造函数
	public PagerViewAdapter(FragmentManager fm)
	{
		super(fm);
		pager_1 = new Pager_1();
		pager_2= new Pager_2();
	}

	//视图切换事件
	@Override
	public Fragment getItem(int position)
	{
		Fragment fragment=null;
		switch (position)
		{
		case 0:
			fragment = pager_1;
			break;
		case 1:
			fragment = pager_2;
			break;
		// Any position other than 0 or 1 returns null.
		default:
			break;
		}
		return fragment;
	}

	//视图切换数
	@Override
	public int getCount()
	{
		return PAGER_COUNT;
	}
}
