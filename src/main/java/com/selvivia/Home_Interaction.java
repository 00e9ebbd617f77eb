/*
 * Hosts a two-page ViewPager under a RadioGroup of two buttons and keeps them in step. Checking a
 * button moves the pager; when a swipe starts settling, the button for the current page is checked
 * and highlighted. PAGER_ONE and PAGER_TWO are the page indexes both directions use.
 */
package com.selvivia;

import adapter.PagerViewAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * “社区互动”页面
 */
public class Home_Interaction extends AppCompatActivity  implements
        RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    // 这个是声明,当前是页面几的标记用的,它们相当于标记了RadioButton的位置,

    public static final int PAGER_ONE = 0;
    public static final int PAGER_TWO = 1;

    private ViewPager viewPager;
    private RadioGroup interaction_rg;// 标题按钮
    private RadioButton interaction_rb_1;//标题按钮1
    private RadioButton interaction_rb_2;//标题按钮2
    private PagerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_interaction);
        setTitle("社区互动");
        //添加Activity到堆栈
        ExitApp.getInstance().addActivity(this);

        // Pages come from PagerViewAdapter through the support fragment manager.
        adapter = new PagerViewAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) this.findViewById(R.id.interaction_pager);
        interaction_rg = (RadioGroup) this.findViewById(R.id.interaction_rg);
        interaction_rb_1 = (RadioButton) this.findViewById(R.id.interaction_rb_1);
        interaction_rb_2 = (RadioButton) this.findViewById(R.id.interaction_rb_2);
        interaction_rg.setOnCheckedChangeListener(this);
        // 设置适配器
        viewPager.setAdapter(adapter);
        // 设置默认选择项
        viewPager.setCurrentItem(PAGER_ONE);
        // 不要忘了声明 OnPageChangeListener
        viewPager.addOnPageChangeListener(this);

    }

    // 选择
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Checking a button jumps the pager to its page; other ids are ignored.
        switch (checkedId) {
            case R.id.interaction_rb_1:
                viewPager.setCurrentItem(PAGER_ONE);
                break;
            case R.id.interaction_rb_2:
                viewPager.setCurrentItem(PAGER_TWO);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    // 滑动
    @Override
    public void onPageScrollStateChanged(int i) {

        // 当滑动状态改变时调用
        // 这个state有三个参数值,是ViewPager类里面的常量.
        // SCROLL_STATE_DRAGGING 拖拽的时候
        // SCROLL_STATE_SETTLING 滑动后自然沉降的时候
        // SCROLL_STATE_IDLE 没有任何状态的时候
        // 我们监听页面切换后的状态来自动切换按钮
        if (i == ViewPager.SCROLL_STATE_SETTLING) {
            // When settling begins, the current item is read and the matching button checked; the
            // checked button gets papayawhip and the other main_btn_background. Checking it fires
            // onCheckedChanged, which sets the page the pager is already on.
            switch (viewPager.getCurrentItem()) {
                case PAGER_ONE:
                    interaction_rb_1.setChecked(true);
                    interaction_rb_1.setBackgroundColor(getResources().
                            getColor(R.color.papayawhip));
                    interaction_rb_2.setBackgroundColor(getResources().
                            getColor(R.color.main_btn_background));
                    break;
                case PAGER_TWO:
                    interaction_rb_2.setChecked(true);
                    interaction_rb_1.setBackgroundColor(getResources().
                            getColor(R.color.main_btn_background));
                    interaction_rb_2.setBackgroundColor(getResources().
                            getColor(R.color.papayawhip));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back opens Home before this screen finishes, and the event still reaches the
            // superclass.
            Intent intent = new Intent(Home_Interaction.this, Home.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
